/*
 * Holds one rule's marker settings (position, icon, surrounding circle style) and draws them on a
 * GoogleMap as a circle plus an icon marker. addToMap creates both shapes and keeps their handles,
 * and remove deletes them and clears the handles. setPosition changes only the stored value, so
 * shapes already on the map keep the old position until remove and addToMap are called again.
 * Calling addToMap twice without remove replaces the handles, leaving the first shapes on the map
 * with no way to remove them here.
 */
package com.quasavia.wibeat.sdk.rtls.map;

import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * класс для работы с маркером правила на карте
 */
class RuleMarker {

    /**
     * id правила
     */
    private int mRuleId;

    /**
     * позиция маркера на карте
     */
    private LatLng mPosition;

    /**
     * иконка маркера
     */
    private @DrawableRes  int mMarkerRes;

    /**
     * радиус кружка вокруг маркера
     */
    private float mRadius;

    /**
     * цвет заливки кружка вокруг маркера
     */
    private @ColorInt int mColorFill;

    /**
     * цвет границы кружка вокруг маркера
     */
    private @ColorInt int mColorStroke;

    /**
     * ширина границы кружка вокруг маркера
     */
    private int mStrokeWidth;

    /**
     * кружок вокруг маркера на карте
     */
    private Circle mCircle;

    /**
     * маркер на карте
     */
    private Marker mMarker;

    /**
     * Copies settings only; the copy has no circle or marker until its own addToMap.
     */
    public RuleMarker(@NonNull RuleMarker ruleMarker){
        this(ruleMarker.mRuleId, ruleMarker.mPosition, ruleMarker.mMarkerRes,
                ruleMarker.mRadius, ruleMarker.mColorFill, ruleMarker.mColorStroke,
                ruleMarker.mStrokeWidth);
    }

    public RuleMarker(int ruleId, LatLng position, @DrawableRes int markerRes, float radius,
                      @ColorInt int colorFill, @ColorInt int colorStroke, int strokeWidth) {

        mRuleId = ruleId;
        mPosition = position;
        mMarkerRes = markerRes;
        mRadius = radius;
        mColorFill = colorFill;
        mColorStroke = colorStroke;
        mStrokeWidth = strokeWidth;
    }

    public int getRuleId() {
        return mRuleId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position){
        mPosition = position;
    }

    public void addToMap(GoogleMap googleMap) {

        // The circle sits at ADDITIONAL_Z_INDEX and the marker at MARKER_Z_INDEX, so their
        // stacking follows those VenueMap values.
        CircleOptions circleOptions = new CircleOptions()
                .center(mPosition)
                .fillColor(mColorFill)
                .strokeColor(mColorStroke)
                .strokeWidth(mStrokeWidth)
                .radius(mRadius)
                .zIndex(VenueMap.ADDITIONAL_Z_INDEX);

        mCircle = googleMap.addCircle(circleOptions);

        MarkerOptions markerOptions = new MarkerOptions()
                .position(mPosition)
                .zIndex(VenueMap.MARKER_Z_INDEX)
                .icon(BitmapDescriptorFactory.fromResource(mMarkerRes));

        mMarker = googleMap.addMarker(markerOptions);
    }

    /**
     * Null checks let this run before addToMap or several times in a row with no effect.
     */
    public void remove(){
        if(mCircle != null) {
            mCircle.remove();
            mCircle = null;
        }

        if(mMarker !=null) {
            mMarker.remove();
            mMarker = null;
        }
    }
}
