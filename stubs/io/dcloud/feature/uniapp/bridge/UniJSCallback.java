// Stand-in for the JS app host's SDK interface of the same name, which no registry serves.
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a module method; invoke passes its argument back to JS. */
public interface UniJSCallback {
    void invoke(Object data);
}
