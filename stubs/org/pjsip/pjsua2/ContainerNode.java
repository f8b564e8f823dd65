// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): a node of a persisted document, backed by
// json-simple. An object node reads and writes by name; an array node reads its elements in order
// (names ignored) and appends on write.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
public class ContainerNode {
    private final JSONObject object;
    private final JSONArray array;
    private final Set<String> readNames = new HashSet<String>();
    private int readIndex;

    ContainerNode(JSONObject object) {
        this.object = object;
        this.array = null;
    }

    ContainerNode(JSONArray array) {
        this.object = null;
        this.array = array;
    }

    public boolean hasUnread() {
        if (array != null) {
            return readIndex < array.size();
        }
        for (Object key : object.keySet()) {
            if (!readNames.contains(key)) {
                return true;
            }
        }
        return false;
    }

    private Object next(String name) throws Exception {
        if (array != null) {
            if (readIndex >= array.size()) {
                throw new Exception("No unread element left for '" + name + "'");
            }
            return array.get(readIndex++);
        }
        if (!object.containsKey(name)) {
            throw new Exception("Element '" + name + "' not found");
        }
        readNames.add(name);
        return object.get(name);
    }

    private void put(String name, Object value) {
        if (array != null) {
            array.add(value);
        } else {
            object.put(name, value);
        }
    }

    public ContainerNode readContainer(String name) throws Exception {
        Object value = next(name);
        if (!(value instanceof JSONObject)) {
            throw new Exception("Element '" + name + "' is not a container");
        }
        return new ContainerNode((JSONObject) value);
    }

    public ContainerNode readArray(String name) throws Exception {
        Object value = next(name);
        if (!(value instanceof JSONArray)) {
            throw new Exception("Element '" + name + "' is not an array");
        }
        return new ContainerNode((JSONArray) value);
    }

    public String readString(String name) throws Exception {
        Object value = next(name);
        if (value != null && !(value instanceof String)) {
            throw new Exception("Element '" + name + "' is not a string");
        }
        return (String) value;
    }

    public boolean readBool(String name) throws Exception {
        Object value = next(name);
        if (!(value instanceof Boolean)) {
            throw new Exception("Element '" + name + "' is not a boolean");
        }
        return (Boolean) value;
    }

    public ContainerNode writeNewContainer(String name) throws Exception {
        JSONObject child = new JSONObject();
        put(name, child);
        return new ContainerNode(child);
    }

    public ContainerNode writeNewArray(String name) throws Exception {
        JSONArray child = new JSONArray();
        put(name, child);
        return new ContainerNode(child);
    }

    public void writeString(String name, String value) throws Exception {
        put(name, value);
    }

    public void writeBool(String name, boolean value) throws Exception {
        put(name, value);
    }
}
