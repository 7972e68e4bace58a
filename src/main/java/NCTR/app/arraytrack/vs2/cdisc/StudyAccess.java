package NCTR.app.arraytrack.vs2.cdisc;

/**
 * Access level values and related utility methods.
 * The values are <code>AccessLevel.NONE</code> for 0 or less,
 * <code>AccessLevel.READ_ONLY</code> for 1,
 * <code>AccessLevel.READ_WRITE</code> for 2, and
 * <code>AccessLevel.ADMIN</code> for 3.
 */
public class StudyAccess {
 public enum AccessLevel { NONE, READ_ONLY, READ_WRITE, ADMIN };
 
 /**
  * Returns the access level for the specified int
  * @param i
  */
 public static AccessLevel accessLevelFromInt(int i) {
     // Any value at or below 0 maps to NONE, so -5 gives NONE, while 4 or more throws. For codes
     // 0-3 the result's ordinal equals the code.
     if (i <= 0) return AccessLevel.NONE;
     else if (i==1) return AccessLevel.READ_ONLY;
     else if (i==2) return AccessLevel.READ_WRITE;
     else if (i==3) return AccessLevel.ADMIN;
     else throw new IllegalArgumentException
         (new StringBuilder("Unrecognized access level number: ").append(i).toString());
 }
}
