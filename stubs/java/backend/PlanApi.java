/*
 * Part of the backend stand-in (see Backend): plans, the shifts and plan checks they generate, and report e-mails.
 */
package backend;

public class PlanApi {
    static void register(Backend b) {
    }
}
