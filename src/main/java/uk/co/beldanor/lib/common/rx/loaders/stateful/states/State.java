/*
 * Marker interface with no members; the fetching states implement it so one stream can emit them
 * all.
 */
package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

public interface State {
}
