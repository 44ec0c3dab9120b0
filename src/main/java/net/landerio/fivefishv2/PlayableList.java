/*
 * Ordered list of Playable items tagged with a PlayableListType and passed between components as a
 * Parcelable. Both public constructors set the type to ptGrn, and setPlayablelistType changes it
 * afterwards.
 */
package net.landerio.fivefishv2;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class PlayableList implements Parcelable
{
    public enum PlayableListType
    {
        ptGrn,
        ptDbpV2,
        ptDbpV4,
        ptDbl,
    }

    private PlayableList.PlayableListType mPlayableListType;
    private ArrayList<Playable> mPlayables;

    public PlayableList(ArrayList<Playable> playables)
    {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // here.
        mPlayables = playables;
        mPlayableListType = PlayableList.PlayableListType.ptGrn;
    }

    /**
     * endIndex is inclusive: startIndex 2 and endIndex 4 copy three items. An index outside the
     * list throws from ArrayList.get, and an endIndex below startIndex gives an empty list.
     */
    public PlayableList(ArrayList<Playable> playables, int startIndex, int endIndex)
    {
        ArrayList<Playable> sublist = new ArrayList<Playable>();
        for (int index = startIndex; index <= endIndex; index++)
            sublist.add(playables.get(index));
        mPlayables = sublist;
        mPlayableListType = PlayableList.PlayableListType.ptGrn;
    }

    public ArrayList<Playable> getPlayables()
    {
        return mPlayables;
    }

    public PlayableList.PlayableListType getPlayableListType()
    {
        return mPlayableListType;
    }

    public void setPlayablelistType(PlayableList.PlayableListType playablelistType)
    {
        mPlayableListType = playablelistType;
    }

    public static class PlayableListFactory
    {
        public static PlayableList fromPlayables(ArrayList<Playable> playables)
        {
            return new PlayableList(playables);
        }

        public static PlayableList fromPlayables(ArrayList<Playable> playables, int startIndex, int endIndex)
        {
            return new PlayableList(playables, startIndex, endIndex);
        }
    }

    /**
     * Returns the position of the first item with this track id, or 0 when none matches, the same
     * value as a match at the first position.
     */
    public int getIndexFromTrackId(int trackId)
    {
        int index = 0;
        for (int i = 0; i < mPlayables.size(); i++)
        {
            if (trackId == mPlayables.get(i).getTrackId())
            {
                index = i;
                break;
            }
        }
        return index;
    }

    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags)
    {
        // The type goes out as its ordinal, followed by the list; the Parcel constructor reads
        // them in that order, so both sides depend on the enum's constant order.
        out.writeInt(mPlayableListType.ordinal());
        out.writeList(mPlayables);
    }

    public static final Parcelable.Creator<PlayableList> CREATOR = new Parcelable.Creator<PlayableList>()
    {
        public PlayableList createFromParcel(Parcel in)
        {
            return new PlayableList(in);
        }

        public PlayableList[] newArray(int size) {
            return new PlayableList[size];
        }
    };

    private PlayableList(Parcel in)
    {
        mPlayables = new ArrayList<Playable>();
        mPlayableListType = PlayableListType.values()[in.readInt()];
        // Playable elements are rebuilt through their CREATOR, found with this class's class
        // loader.
        in.readList(mPlayables, getClass().getClassLoader());
    }
}
