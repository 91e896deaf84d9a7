/*
 * Part of the backend stand-in (see Backend): the dashboard's day report and totals.
 */
package backend;

public class DashboardApi {
    static void register(Backend b) {
    }
}
