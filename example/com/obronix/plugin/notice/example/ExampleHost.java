/*
 * Reads the calls file line by line, finds each named method on NoticeModule by reflection, turns
 * the rest of the line into JSON arguments of that method's parameter types, invokes it on one
 * module bound to a Robolectric activity, and prints what came back. Callback parameters get a
 * lambda that prints whatever the module passes back.
 */
package com.obronix.plugin.notice.example;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.obronix.plugin.notice.NoticeModule;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Does the JS app host's part for NoticeModule: creates it for a page and calls its @UniJSMethod methods by
 * name, one line of the calls file ("name jsonArgs...") at a time. No test: Robolectric's runner only gives it
 * Android. Run with mvn -Pexample test [-Dcalls=FILE] [-Dwww=DIR].
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
    @Test
    public void run() throws Exception {
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();
        NoticeModule module = new NoticeModule();
        // The www root comes from the www property, default example/www, and is set before the
        // loop so every call shares the same page.
        module.mUniSDKInstance = new UniSDKInstance(page, new File(System.getProperty("www", "example/www")));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps the JSON intact: "send {'a': 1}" gives name "send" and rest
            // "{'a': 1}", spaces included.
            String[] call = line.trim().split("\\s+", 2);
            Method method = jsMethod(call[0]);
            if (method == null) {
                System.out.println(call[0] + ": no such method");
                continue;
            }
            // Wrapping the rest in brackets lets several comma-separated values parse as one
            // array, for example "1, 'x'" becomes [1,"x"]; with no rest it parses "[]".
            JSONArray args = JSON.parseArray("[" + (call.length > 1 ? call[1] : "") + "]");
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            // The arg counter advances only for non-callback parameters, so for (JSONObject,
            // UniJSCallback) the first JSON value fills slot 0 and slot 1 gets the printing
            // lambda.
            for (int i = 0, arg = 0; i < types.length; i++) {
                values[i] = types[i] == UniJSCallback.class
                        ? (UniJSCallback) data -> System.out.println(call[0] + " callback: " + JSON.toJSONString(data))
                        : args.getObject(arg++, types[i]);
            }
            // Any exception from invoke propagates out of run and ends the remaining calls.
            Object result = method.invoke(module, values);
            System.out.println(call[0] + " returned: "
                    + (method.getReturnType() == void.class ? "(nothing)" : JSON.toJSONString(result)));
        }
    }

    private static Method jsMethod(String name) {
        for (Method method : NoticeModule.class.getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                return method;
            }
        }
        return null;
    }
}
