/*
 * ThrowingSupplier that applies one of three bulk item calls on MainActivity.Bridge and returns
 * the result. Kind 0 calls invokeTrash, 1 calls invokeRestoreFromTrash, and any other value calls
 * invokeDeleteForever, each with the same items list and JSON object. As a ThrowingSupplier it can
 * be run by BridgeCallTask's default branch, which replies with any non-null result.
 */
package com.tordavo.photos;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Handles lists of JSON-backed results. */
public final class ListJsonJob implements ThrowingSupplier {

    public final int kind;
    public final MainActivity.Bridge bridge;
    public final List items;
    public final JSONObject json;

    public ListJsonJob(MainActivity.Bridge bridge, ArrayList items, JSONObject json, int kind) {
        this.kind = kind;
        this.bridge = bridge;
        this.items = items;
        this.json = json;
    }

    @Override
    public final Object run() throws IOException, JSONException {
        return switch (kind) {
            // items is stored as a List but cast back to ArrayList, the type the constructor
            // accepts.
            case 0 -> MainActivity.Bridge.invokeTrash(bridge, (ArrayList) items, json);
            case 1 -> MainActivity.Bridge.invokeRestoreFromTrash(bridge, (ArrayList) items, json);
            default -> MainActivity.Bridge.invokeDeleteForever(bridge, (ArrayList) items, json);
        };
    }
}
