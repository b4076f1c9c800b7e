/*
 * Holds an error body returned by the cloud API. Jackson fills it from the JSON keys code,
 * error_description, error and message, and ignores unknown keys. It can also be built directly,
 * or passed between Android components as a Parcelable, where the parcel constructor and
 * writeToParcel must keep the same field order. Two errors are equal only when all four fields
 * match, nulls included.
 */
package com.quasavia.wibeat.sdk.cloud.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class APIError implements Parcelable {
    @JsonProperty("code")
    private int mCode;
    @JsonProperty("error_description")
    private String mDescription;
    @JsonProperty("error")
    private String mError;
    @JsonProperty("message")
    private String mMessage;

    public APIError() {
    }

    /**
     * Reads fields in the order writeToParcel writes them (message, code, error, description), not
     * the declaration order; changing the order on one side alone would shift every value read
     * back.
     */
    private APIError(final Parcel in) {
        mMessage = in.readString();
        mCode = in.readInt();
        mError = in.readString();
        mDescription = in.readString();
    }

    public APIError(final int code, final String description, final String error, final String message) {
        mCode = code;
        mDescription = description;
        mError = error;
        mMessage = message;
    }

    public int getCode() {
        return mCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getError() {
        return mError;
    }

    public String getMessage() {
        return mMessage;
    }

    @Override
    public String toString() {
        return "APIError{" +
                "Code=" + mCode +
                ", Message='" + mMessage + '\'' +
                ", Error='" + mError + '\'' +
                ", Description='" + mDescription + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final APIError apiError = (APIError) o;

        // Null-aware comparison of every field: two null strings count as equal, a null and a
        // non-null do not.
        return mCode == apiError.mCode && (mMessage != null ? mMessage.equals(apiError.mMessage) : apiError.mMessage == null) && (mError != null ? mError.equals(apiError.mError) : apiError.mError == null) && !(mDescription != null ? !mDescription.equals(apiError.mDescription) : apiError.mDescription != null);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal errors always hash alike; a
        // null string contributes 0.
        int result = mMessage != null ? mMessage.hashCode() : 0;
        result = 31 * result + mCode;
        result = 31 * result + (mError != null ? mError.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mMessage);
        dest.writeInt(mCode);
        dest.writeString(mError);
        dest.writeString(mDescription);
    }

    public static final Creator<APIError> CREATOR = new Creator<APIError>() {
        public APIError createFromParcel(final Parcel in) {
            return new APIError(in);
        }

        public APIError[] newArray(final int size) {
            return new APIError[size];
        }
    };
}
