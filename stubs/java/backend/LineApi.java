/*
 * Part of the backend stand-in (see Backend): lines, their checkpoints (nodes) and checkpoints.
 */
package backend;

public class LineApi {
    static void register(Backend b) {
    }
}
