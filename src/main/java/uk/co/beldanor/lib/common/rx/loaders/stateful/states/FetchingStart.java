package uk.co.beldanor.lib.common.rx.loaders.stateful.states;

/**
 * State to be emitted at the beginning of an observable chain.
 */
public final class FetchingStart implements State {
}
