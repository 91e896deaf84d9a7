/*
 * Defines permission codes as string constants, one per feature or action, laid out so a group
 * code and the codes of its actions sit together. The class holds only constants and no methods.
 * Being public static final String literals, they are compile-time constants copied into every
 * class that reads them, so changing a value means recompiling those classes as well.
 */
package com.raltenia.wmf.bean;

public class SystemFuctionsDefault {
  /**
   * Most codes are six-digit strings, and an action shares its leading digits with its group, for
   * example USER_ADD 111000 and USER_UPDATE 112000 both begin with the 11 of USER_USER 110000.
   */
  public static final String ORGANIZE_MANAGER   = "100000";
  public static final String USER_USER          = "110000";
  public static final String USER_ADD           = "111000";
  public static final String USER_UPDATE        = "112000";
  public static final String USER_DELETE        = "113000";
  public static final String USER_PASSWORD      = "114000";

  public static final String PATROLMAN          = "120000";
  public static final String PATROLMAN_ADD       = "121000";
  public static final String PATROLMAN_UPDATE    = "122000";
  public static final String PATROLMAN_DELETE    = "123000";

  public static final String DEPARTMENT_MANAGER = "130000";
  public static final String DEPARTMENT_ADD     = "131000";
  public static final String DEPARTMENT_UPDATE  = "132000";
  public static final String DEPARTMENT_DELETE  = "133000";

  public static final String ROLE_MANAGER       = "140000";
  public static final String ROLE_ADD           = "141000";
  public static final String ROLE_UPDATE        = "142000";
  public static final String ROLE_DELETE        = "143000";
  /**
   * Entries from 200000 up share a leading 2, and each second-level group such as LINE_MANAGER
   * 210000 or CHECKPOINT_MANAGER 220000 varies the fourth digit for its actions, as in LINE_ADD
   * 211000.
   */
  public static final String XJ_MANAGER         = "200000";
  public static final String LINE_MANAGER       = "210000";
  public static final String LINE_ADD           = "211000";
  public static final String LINE_UPDATE        = "212000";
  public static final String LINE_DELETE        = "213000";
  public static final String CHECKPOINT_MANAGER = "220000";
  public static final String CHECKPOINT_ADD     = "221000";
  public static final String CHECKPOINT_UPDATE  = "222000";
  public static final String CHECKPOINT_DELETE  = "223000";
  public static final String PLAN_MANAGER       = "230000";
  public static final String PLAN_ADD           = "231000";
  public static final String PLAN_DELETE        = "232000";
  public static final String PLAN_MODIFY        = "233000";
  public static final String DEVICE_MANAGER     = "240000";
  public static final String DEVICE_ADD         = "241000";
  public static final String DEVICE_UPDATE      = "242000";
  public static final String DEVICE_DELETE      = "243000";
  public static final String CLOCK_GROUP        = "250000";

  /**
   * Talk group actions vary the fourth digit instead, from 280100 to 280500, all under TALKGROUP
   * 280000.
   */
  public static final String TALKGROUP          = "280000";
  public static final String TALKGROUP_ADD      = "280100";
  public static final String TALKGROUP_UPDATE   = "280200";
  public static final String TALKGROUP_REMOVE   = "280300";
  public static final String TALKGROUP_DEVICE_ADD   = "280400";
  public static final String TALKGROUP_DEVICE_REMOVE   = "280500";

  /**
   * Node codes start with 214, inside the 21 prefix of LINE_MANAGER 210000, and event codes go one
   * digit deeper, 214510 to 214530 under EVENT_MANAGER 214500.
   */
  public static final String NODE_MANAGER       = "214000";
  public static final String NODE_ADD           = "214100";
  public static final String NODE_UPDATE        = "214200";
  public static final String NODE_DELETE        = "214300";
  public static final String NODE_ORDER         = "214400";
  public static final String EVENT_MANAGER         = "214500";
  public static final String EVENT_ADD         = "214510";
  public static final String EVENT_UPDATE         = "214520";
  public static final String EVENT_DELETE         = "214530";

  public static final String NODE_LOG           = "310000";

  /**
   * TEST_LOG, PATROL_STATISTICS, TASK_SHIFTS and the DANGER entries are seven characters long
   * while the codes around them have six; compared as strings, 3130000 still sorts before 320000
   * because its second character 1 precedes 2.
   */
  public static final String TEST_LOG           = "3130000";

  public static final String PATROL_STATISTICS           = "3140000";

  public static final String TASK_SHIFTS           = "3150000";

  public static final String DANGER           = "3160000";
  public static final String DANGER_PROC      = "3161000";
  public static final String DANGER_REMOVE    = "3162000";


  public static final String COLLECT_LOG        = "320000";
  public static final String COLLECT_LOG_PROC   = "321000";

  public static final String PLAN_CHECK         = "330000";

  public static final String RED_ALARM          = "340000";
  public static final String REAL_TRAIL         = "350000";
  public static final String HISTORY_TRAIL      = "360000";
  public static final String NOTICE             = "370000";
  public static final String ELECTRICITY_LOG    = "380000";
  public static final String PLAN_CHECK_LOG     = "390000";
  /**
   * PLAN_CHECK_CANCEL 390100 varies the fourth digit under PLAN_CHECK_LOG 390000, the same pattern
   * the talk group entries use.
   */
  public static final String PLAN_CHECK_CANCEL  = "390100";

  public static final String RECORD_LOOK        = "300000";
  public static final String SYSTEM_MANAGER     = "400000";
  public static final String SYSTEM_CFG         = "410000";
  public static final String SYSTEM_LOG         = "420000";

  public static final String PIPELINE         = "260000";
    public static final String EMAIL         = "430000";
  public static final String OPERATE_LOG      = "420000";
}
