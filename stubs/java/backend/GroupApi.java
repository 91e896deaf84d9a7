/*
 * Part of the backend stand-in (see Backend): clock groups and talk groups.
 */
package backend;

public class GroupApi {
    static void register(Backend b) {
    }
}
