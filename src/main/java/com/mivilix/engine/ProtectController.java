/*
 * Callback given a file descriptor and returning a boolean, registered through
 * Engine.setProtectController.
 */
package com.mivilix.engine;

public interface ProtectController {
    public boolean protectFd(int fd);
}
