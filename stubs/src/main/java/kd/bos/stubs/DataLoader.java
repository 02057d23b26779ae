/*
 * Stand-in support, not part of the host platform's API: loads a data file into the H2 store. The
 * file is a JSON object {"entity": [row, ...]}; a row holds the entity's properties, an array value
 * holds the rows of an entry entity. Rows are saved through the ORM, so raw SQL on the physical
 * tables sees them too.
 */
package kd.bos.stubs;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;

public final class DataLoader {
    private DataLoader() {
    }

    public static void load(Reader reader) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        JSONObject file = JSON.parseObject(text.toString());
        for (String entity : file.keySet()) {
            JSONArray rows = file.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject d = new DynamicObject(Orm.ent(entity));
                fill(d, rows.getJSONObject(i));
                Orm.save(d);
            }
        }
    }

    private static void fill(DynamicObject d, JSONObject row) {
        for (Map.Entry<String, Object> v : row.entrySet()) {
            if (v.getValue() instanceof JSONArray) {
                JSONArray entries = (JSONArray) v.getValue();
                for (int i = 0; i < entries.size(); i++) {
                    fill(d.getDynamicObjectCollection(v.getKey()).addNew(), entries.getJSONObject(i));
                }
            } else {
                d.set(v.getKey(), v.getValue());
            }
        }
    }
}
