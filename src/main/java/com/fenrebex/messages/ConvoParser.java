/*
 * Turns a JSON array of message records into Convo objects. Each one gets a display name: the
 * contact name, or else the formatted address. Received messages are forced into the "delivered"
 * state. An empty array returns null, not an empty list, so callers must handle null.
 */
package com.fenrebex.messages;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.fenrebex.Helpers.AppInitializer;
import com.fenrebex.Helpers.NumberFormatter;

public class ConvoParser {

    public static ArrayList<Convo> parseMessages(JSONArray blob, boolean loadContacts) {

        if (blob.length() == 0) {
            return null;

        }
        ArrayList<Convo> messages = new ArrayList<>();

        for (int i = 0; i < blob.length(); i++) {
            JSONObject o = null;
            try {
                o = blob.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An entry that getJSONObject cannot read leaves o null and is skipped, so the result
            // can be shorter than the input.
            if (o == null) {
                continue;
            }

            Convo convo = new Convo(o);
            String address = convo.getAddress();
            String contactName = null;
            // With loadContacts false, no lookup is made and the name always comes from the
            // formatted address.
            if (loadContacts) {
                contactName = AppInitializer.lookupContactName(address);
            }
            if (contactName == null) {
                contactName = NumberFormatter.formatNumber(address);
                convo.setContactName(contactName);
            } else {
                convo.setContactName(contactName);
            }

            if (convo.isReceived()) {
                convo.setState("delivered");
            }
            messages.add(convo);
        }

        return messages;
    }

}
