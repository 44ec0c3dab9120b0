/*
 * Describes one picture of a track and the point, as a percentage of the track's duration, where
 * it applies. File names go through Utility.forceFileExtensionIfNone with ".jpg", and paths
 * resolve under FileLayoutCreator's picture directory. A static helper flattens nested picture
 * lists into one ordered list of file names.
 */
package net.landerio.fivefishv2;

import java.io.File;
import java.util.ArrayList;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.global.Utility;

public class TrackPictureDataType {
	
	private String mTrackPictureFileName;
	private float mTrackPicturePercentageOfTrackDuration;
	
	public TrackPictureDataType(String trackPictureFileName, float percentageOfTrackDuration) {
		mTrackPictureFileName = trackPictureFileName;
		mTrackPicturePercentageOfTrackDuration = percentageOfTrackDuration;
	}
	
	/**
	 * A null name stays null instead of reaching the extension helper, and getPictureFilePath
	 * relies on that to return null.
	 */
	public String getPictureFileName() {
		return mTrackPictureFileName == null ? null : Utility.forceFileExtensionIfNone(mTrackPictureFileName, ".jpg");
	}
	
	public String getPictureFilePath() {
		String fileName = getPictureFileName();
		if (fileName == null) {
			return null;
		}
		String dirName = FileLayoutCreator.createPicturePath();
		return new File(dirName, fileName).getPath();
	}
	
	public float getPercentageOfTrackDuration() {
		return mTrackPicturePercentageOfTrackDuration;
	}
	
	// First pass returns just the first picture from each array list
	// Second pass returns all other pictures (other than the first one from each array list)
	public static ArrayList<String> getPicturesFromTrackPictureList(ArrayList<ArrayList<TrackPictureDataType>> trackPictureList) {
		// Entries with null or blank names are skipped in both passes, and empty inner lists add
		// nothing. E.g. inner lists [A, B] and [C] yield A, C, B.
		ArrayList<String> pictureFileNameList = new ArrayList<String>();
		
		for (ArrayList<TrackPictureDataType> pictureList : trackPictureList) {
			if (pictureList.size() > 0) {
				TrackPictureDataType trackPictureDataType = pictureList.get(0);
				if (trackPictureDataType.getPictureFileName() != null && trackPictureDataType.getPictureFileName().trim().length() > 0) {
					// The name is trimmed here and the extension is forced again, because
					// getPictureFileName applied it to the untrimmed name.
					pictureFileNameList.add(Utility.forceFileExtensionIfNone(trackPictureDataType.getPictureFileName().trim(), ".jpg"));
				}
			}
		}
		
		for (ArrayList<TrackPictureDataType> pictureList : trackPictureList) {
			// Starting at 1 skips the entries already taken by the first pass.
			for (int i = 1; i < pictureList.size(); i++) {
				TrackPictureDataType trackPictureDataType = pictureList.get(i);
				if (trackPictureDataType.getPictureFileName() != null && trackPictureDataType.getPictureFileName().trim().length() > 0) {
					pictureFileNameList.add(Utility.forceFileExtensionIfNone(trackPictureDataType.getPictureFileName().trim(), ".jpg"));
				}
			}
		}
		
		return pictureFileNameList;
	}

}
