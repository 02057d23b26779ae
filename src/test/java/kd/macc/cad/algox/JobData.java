package kd.macc.cad.algox;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stubs.DataLoader;
import kd.bos.stubs.H2Store;

/** Loads one of the example data files into an empty store and returns its job parameter. */
final class JobData {
    private JobData() {
    }

    static JSONObject load(String example) throws Exception {
        H2Store.reset();
        JSONObject file = JSON.parseObject(Files.readString(Path.of("../examples", example)));
        JSONObject param = file.getJSONObject("param");
        file.remove("param");
        DataLoader.load(new StringReader(file.toJSONString()));
        return param;
    }
}
