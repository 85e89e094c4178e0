package io.braberix.plugin.hive.statistics;

/**
 * Gives the table statistics that the engine plans with.
 */
public interface HiveStatisticsProvider
{
}
