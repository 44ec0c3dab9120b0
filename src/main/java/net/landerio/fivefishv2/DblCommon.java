/*
 * Marks DBL identifiers with a "DBL#" prefix to form program IDs and strips it again;
 * makeProgramIdForSql builds the same string inside SQL.
 */
package net.landerio.fivefishv2;

public class DblCommon {
    public static boolean isDblProgramId(final String programId) {
        return programId.startsWith("DBL#");
    }

    public static String makeProgramId(final String dblId) {
        return "DBL#" + dblId;
    }

    public static String getDblBibleIdFromProgramId(final String programId) { // i.e. DBL#N2NOVO_
        // Skips the four-character "DBL#" prefix, so a bare "DBL#" yields null.
        String dblId = programId.substring(4);
        if (dblId.length() == 0) {
            dblId = null;
        }
        return dblId;
    }

    /**
     * Uses SQL || concatenation and needs the query to alias the table holding dbl_id as B.
     */
    public static String makeProgramIdForSql() {
        return "'DBL#'|| B.dbl_id";
    }
}
