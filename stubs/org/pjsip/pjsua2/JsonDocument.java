// Stand-in for the pjsua2 SIP stack (org.pjsip.pjsua2): a JSON settings file (json-simple backed).
package org.pjsip.pjsua2;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class JsonDocument {
    private JSONObject root = new JSONObject();

    public void loadFile(String filename) throws Exception {
        Reader in = new InputStreamReader(new FileInputStream(filename), "UTF-8");
        try {
            Object parsed = new JSONParser().parse(in);
            if (!(parsed instanceof JSONObject)) {
                throw new Exception(filename + ": root is not a JSON object");
            }
            root = (JSONObject) parsed;
        } finally {
            in.close();
        }
    }

    public void saveFile(String filename) throws Exception {
        Writer out = new OutputStreamWriter(new FileOutputStream(filename), "UTF-8");
        try {
            out.write(root.toJSONString());
        } finally {
            out.close();
        }
    }

    public ContainerNode getRootContainer() {
        return new ContainerNode(root);
    }
}
