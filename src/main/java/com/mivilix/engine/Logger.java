/*
 * Callback for log text, registered with the engine through Engine.setLogger.
 */
package com.mivilix.engine;

public interface Logger {
    public void log(String msg);
}
