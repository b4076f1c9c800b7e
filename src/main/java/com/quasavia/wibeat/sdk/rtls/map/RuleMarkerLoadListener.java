package com.quasavia.wibeat.sdk.rtls.map;

import android.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/**
 * Слушатель загрузки.
 */

public interface RuleMarkerLoadListener {
    /**
     * Вызывается при удачной загрузке данных по маркерам
     * @param markerPositions список позиций маркеров для каждого правила
     */
    void onSuccessful(List<Pair<Integer, LatLng>> markerPositions);

    /** Вызывается при возникновении каих-либо ошибок */
    void onFail();
}
