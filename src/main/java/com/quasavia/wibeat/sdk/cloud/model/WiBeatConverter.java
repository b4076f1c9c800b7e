/*
 * Parses a response body into a list of WiBeat objects and moves each object's GeoJSON point into
 * its coordinates field.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import okhttp3.ResponseBody;

import org.geojson.Feature;
import org.geojson.Point;

import retrofit2.Converter;

class WiBeatConverter implements Converter<ResponseBody, List<WiBeat>>
{
    private final ObjectMapper mObjectMapper = new ObjectMapper();
    /**
     * Built once per converter, so every convert call reuses the same List<WiBeat> type.
     */
    private final JavaType mType = mObjectMapper.getTypeFactory().constructCollectionType(List.class, WiBeat.class);

    @Override
    public List<WiBeat> convert(ResponseBody value) throws IOException
    {
        final List<WiBeat> response = mObjectMapper.readValue(value.byteStream(), mType);
        for (WiBeat wibeat : response)
        {
            // Each geojson must be a Feature with a Point geometry; otherwise the cast throws.
            wibeat.coordinates = ((Point)((Feature)wibeat.geojson).getGeometry()).getCoordinates();
            wibeat.geojson = null; // it just unused data
        }

        return response;
    }

}
