/*
 * Holds one program type row (org id, program type id, name, description, picture name, program
 * count) and supplies static helpers for the "orgId:programTypeId" key string. Sort order comes
 * from a static map that is loaded from the ProgramType table's display_order column on the first
 * getSortOrder call and keyed by that same string. Once loaded, the map is never reloaded, so
 * later table changes are not seen. The two parse helpers reverse makeProgramTypeIdString and
 * return 0 when the string does not split into exactly two parts.
 */
package net.landerio.fivefishv2;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.HashMap;

import net.landerio.fivefish.database.FiveFishDatabaseHelper;

/**
 *  Class for storing and retrieving program type data from the local database.
 */

public class ProgramTypeDataType
{
    private static final String LOG_TAG = ProgramTypeDataType.class.getSimpleName();

    private int mOrgId;
    private int mProgramTypeId;
    private String mProgramTypeName;
    private String mProgramTypeDesc;
    private String mPictureName;
    /**
     * Only field with a setter; all others are fixed by the constructor.
     */
    private int mNumPrograms;

    /**
     * Stays null until loadSortOrderFromDatabase assigns a complete map, and getSortOrder treats
     * null as not yet loaded.
     */
    private static HashMap<String, Integer> mOrderForProgramTypes = null;


    public ProgramTypeDataType(int orgId, int programTypeId, String programTypeName, String programTypeDesc, String pictureName, int numPrograms)
    {
        mOrgId = orgId;
        mProgramTypeId = programTypeId;
        mProgramTypeName = programTypeName;
        mProgramTypeDesc = programTypeDesc;
        mPictureName = pictureName;
        mNumPrograms = numPrograms;
    }


    public int getProgramTypeId()
    {
        return mProgramTypeId;
    }


    public String getProgramTypeIdString()
    {
        return makeProgramTypeIdString(mOrgId, mProgramTypeId);
    }


    public String getProgramTypeName()
    {
        return mProgramTypeName;
    }


    public String getProgramTypeDesc()
    {
        return mProgramTypeDesc;
    }


    public String getPictureName()
    {
        return mPictureName;
    }


    public int getNumPrograms()
    {
        return mNumPrograms;
    }


    public void setNumPrograms(int numPrograms)
    {
        mNumPrograms = numPrograms;
    }


    /**
     * Remaps org 1000, loads the map on first use, then looks up the key. An unknown pair is
     * logged and returns 0, so it sorts together with any row whose display_order is 0.
     */
    public static int getSortOrder(int orgId, int programTypeId)
    {
        // Org 1000 shares the sort order of org 31
        if (orgId == 1000) {
            orgId = 31;
        }

        if (mOrderForProgramTypes == null) {
            loadSortOrderFromDatabase();
        }

        String programIdString = makeProgramTypeIdString(orgId, programTypeId);
        Integer orderVal = mOrderForProgramTypes.get(programIdString);
        if (orderVal != null) {
            return orderVal.intValue();
        } else {
            Log.e(LOG_TAG, "getSortOrder: unrecognized combo of orgId:" + Integer.toString(orgId) + " and programTypeId:" + Integer.toString(programTypeId));
            return 0;
        }
    }


    public int getSortOrder()
    {
        return getSortOrder(mOrgId, mProgramTypeId);
    }


    public boolean isDbpProgramType()
    {
        return (mOrgId == 31);
    }


    public boolean isJesusFilmProgramType()
    {
        return (mOrgId == 23);
    }


    /**
     * Reads every ProgramType row while holding the helper's database lock and fills a local map
     * before assigning it. The static field therefore goes from null straight to a full map. If
     * two rows give the same key, the row read last wins.
     */
    @SuppressLint("UseSparseArrays")
    private static void loadSortOrderFromDatabase()
    {
        final FiveFishDatabaseHelper dbHelper = new FiveFishDatabaseHelper();
        synchronized (dbHelper.getDbLock()) {
            HashMap<String, Integer> orderForProgramTypes = new HashMap<String, Integer>();
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT org_id, program_type_id, display_order FROM ProgramType", null);
            if (cursor.moveToFirst())
            {
                do
                {
                    int orgId = cursor.getInt(0);
                    int programTypeId = cursor.getInt(1);
                    int displayOrder = cursor.getInt(2);
                    String programIdString = makeProgramTypeIdString(orgId, programTypeId);
                    orderForProgramTypes.put(programIdString, displayOrder);

                } while (cursor.moveToNext());
            }
            cursor.close();
            db.close();
            mOrderForProgramTypes = orderForProgramTypes;
        }
    }


    /**
     * Example: orgId 31 and programTypeId 5 give "31:5".
     */
    public static String makeProgramTypeIdString(int orgId, int programTypeId)
    {
        return String.valueOf(orgId) + ":" + String.valueOf(programTypeId);
    }


    /**
     * Example: "31:5" gives 31. "31", "31:5:7" and "31:" all give 0, because split drops the
     * trailing empty part. A non-numeric first part makes Integer.parseInt throw
     * NumberFormatException.
     */
    public static int getOrgIdFromProgramTypeIdString(String programTypeIdString)
    {
        String[] parts = programTypeIdString.split(":");
        int orgId = 0;
        if (parts.length == 2)
        {
            orgId = Integer.parseInt(parts[0]);
        }
        return orgId;
    }


    /**
     * Uses the same split as getOrgIdFromProgramTypeIdString but returns the second part. "31:5"
     * gives 5, and strings that do not split into two parts give 0.
     */
    public static int getProgramTypeIdFromProgramTypeIdString(String programTypeIdString)
    {
        String[] parts = programTypeIdString.split(":");
        int programTypeId = 0;
        if (parts.length == 2)
        {
            programTypeId = Integer.parseInt(parts[1]);
        }
        return programTypeId;
    }
}
