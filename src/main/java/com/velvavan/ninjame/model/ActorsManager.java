/*
 * Holds one process-wide map from face slot index to engine face data, created lazily on the first
 * getInstance call. setDefaultActors loads two face files from a directory, puts the first in
 * slots 0 to 2 and the second in slot 3. TopActivity later replaces entries as faces are
 * generated.
 */
package com.velvavan.ninjame.model;

import com.velvavan.mpmovie.MpFaceData;

import java.util.HashMap;
import java.util.Map;

public class ActorsManager{

    private static ActorsManager instance;
    private Map<Integer, MpFaceData> faceMap = new HashMap<Integer, MpFaceData>();

    public static ActorsManager getInstance(){
        if(instance == null){
            instance = new ActorsManager();
        }
        return instance;
    }

    public Map<Integer, MpFaceData> getFaceMap() {
        return faceMap;
    }

    public void setFaceMap(Map<Integer, MpFaceData> faceDataMap) {
        this.faceMap = faceDataMap;
    }

    public void setDefaultActors(String path){
        String faceFile1 = path + "/face_blue.bin";
        String faceFile4 = path + "/face_pink.bin";
        MpFaceData face1 = new MpFaceData(faceFile1);
        MpFaceData face4 = new MpFaceData(faceFile4);
        face1.mUseDefaultExp = true;
        face4.mUseDefaultExp = true;
        face1.mUseDecoItem = false;
        face4.mUseDecoItem = false;
        // Slots 0, 1 and 2 share the same MpFaceData object, so a change made through one slot is
        // seen in all three.
        faceMap.put(0, face1);
        faceMap.put(1, face1);
        faceMap.put(2, face1);
        faceMap.put(3, face4);
    }
}
