/*
 * Part of the backend stand-in (see Backend): patrol records, plan checks, statistics, alarms, hazard reports, falls, device tests and the operation log.
 */
package backend;

public class RecordApi {
    static void register(Backend b) {
    }
}
