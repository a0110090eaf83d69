/*
 * Lets the renderer send carrier frames and removals, check readiness and model support, and find
 * Geyser's directories.
 */
package dev.openitems;

import java.nio.file.Path;
import java.util.UUID;

interface BedrockTransport extends AutoCloseable {
    boolean ready(); boolean supports(String model); void frame(UUID entity, GeyserApiBridge.Frame frame); void remove(UUID entity);
    Path configDirectory() throws Exception; Path packDirectory() throws Exception; @Override void close();
}
