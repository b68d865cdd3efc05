/*
 * Two-step zone lookup: loadGetZoneInfo emits loading states for a coordinate, and getZoneInfo
 * turns a completed state into a ZoneInfo.
 */
package uk.co.beldanor.lib.zone;

import rx.Observable;

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.utils.ZoneInfo;

public interface ZoneRepository {

    Observable<State> loadGetZoneInfo(double latitude, double longitude);

    Observable<ZoneInfo> getZoneInfo(FetchingComplete state);

}
