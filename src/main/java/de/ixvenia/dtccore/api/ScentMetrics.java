/*
 * Plain counter record without validation, returned by ScentApi.metrics from a level's scent
 * registry.
 */
package de.ixvenia.dtccore.api;

public record ScentMetrics(
    int indexedSources,
    int indexedChunks,
    int queriesThisTick,
    int candidatesThisTick,
    int candidateBudgetRemaining,
    long totalQueries,
    long totalCandidatesExamined,
    long expiredSourcesRemoved,
    long candidateLimitHits,
    long candidateBudgetDenials,
    long perChunkCapRejections,
    long unloadedChunkRejections,
    long chunkUnloadRemovals,
    long carrierRemovals,
    long pathRequests
) {
}
