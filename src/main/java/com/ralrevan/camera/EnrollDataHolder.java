/*
 * Holds one enrolment photo. The @Expose fields are metadata for Gson output; the Mat and float
 * arrays hold image and feature data in memory only. Each holder gets a time-based taskId when it
 * is created.
 */
package com.ralrevan.camera;

import com.ralrevan.common.base.GsonBase;
import com.ralrevan.common.text.TimeTextUtils;
import com.google.gson.annotations.Expose;

import java.util.Map;
import java.util.TreeMap;

import org.opencv.core.Mat;

class EnrollDataHolder extends GsonBase {
    @Expose
    String type;
    @Expose
    int serial;
    @Expose
    String taskId;
    @Expose
    String photoName;
    @Expose
    String condition;
    @Expose
    boolean isBlurry;
    @Expose
    Float blurValue;
    @Expose
    Map<String, Object> featureExtra;

    /**
     * Not exposed to Gson; EnrollApi releases it and sets it to null once the photo is saved.
     */
    Mat mat;
    float[] keyPoints;
    float[] features;
    float[] featureMap;

    EnrollDataHolder(String algoName, int index) {
        this.type = algoName;
        this.serial = index;
        // A TreeMap keeps the extra keys sorted, so "blur" comes before "index".
        this.featureExtra = new TreeMap<>();
        // Built with formatTimeSecs from the current time; file names pair it with serial.
        this.taskId = TimeTextUtils.formatTimeSecs(System.currentTimeMillis());
    }
}
