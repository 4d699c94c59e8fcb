package com.belritix.client

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Measures every node concurrently on the IO dispatcher. Returns each node paired with its
 * measured latency, in the same order as [nodes].
 */
internal suspend fun BelriTixBridge.measureAll(nodes: List<BelriTixBridge.NodeEntry>): List<Pair<BelriTixBridge.NodeEntry, Long>> =
    coroutineScope {
        // One async per node keeps results in input order; if any ping throws, the others are
        // cancelled and the call fails.
        nodes.map { entry -> async(Dispatchers.IO) { entry to pingNode(entry) } }.awaitAll()
    }
