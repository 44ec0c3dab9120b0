package net.landerio.fivefish.global;

import android.graphics.Bitmap;
import android.util.Log;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import net.landerio.fivefish.common.FileLayoutCreator;
import net.landerio.fivefish.common.SystemInfoHelper;
import net.landerio.fivefishv2.ProgramCommon;

/**
 * Merges several MP3 files into one output file. Each input is stripped of its tags and its audio
 * is appended in order. The result is then rewritten with tags taken from the first input and an
 * optional cover picture.
 */
public class ConcatMp3Files {

	private final static String LOG_TAG = ConcatMp3Files.class.getSimpleName();
	
	private String[] mFiles;
	private String mOutputFile;
	private String mCategoryPictureFileName;
	private String mProgramPictureFileName;
	
	private ProgressUpdater mProgressUpdater;
	
	// Constructor
	public ConcatMp3Files(String[] inputFiles, String outputFile, String categoryPictureFileName, 
							String programPictureFileName, ProgressUpdater progressUpdater) {
		mFiles = inputFiles;
		mOutputFile = outputFile;
		mCategoryPictureFileName = categoryPictureFileName;
		mProgramPictureFileName = programPictureFileName;
		mProgressUpdater = progressUpdater;
	}
	
	// Method that performs the merge operation.
	public boolean run() throws Exception {
		
		BufferedOutputStream bufferedOutput = null;
		BufferedInputStream bis = null;

		// An empty input list returns false without creating or touching the output file.
		if (mFiles.length == 0)
			return false;
		
		try {
		
			// Calculate some needed values for the progress updater
			int numBytesInAllFiles = 0;
			// Progress is measured in input bytes, so the maximum is the combined size of the
			// inputs before stripping.
			for (int i = 0; i < mFiles.length; i++) {
				numBytesInAllFiles += new File(mFiles[i]).length();
			}
			int numBytesDone = 0;
			if (mProgressUpdater != null) {
				mProgressUpdater.setProgressCurr(0);
				mProgressUpdater.setProgressMax(numBytesInAllFiles);
			}
			
			// Create a temporary folder and a temporary file to store the processed files
			FileLayoutCreator.createFileLayout(FileLayoutCreator.createTempFilePath());
			// One temp path is shared by every input's stripped copy, each overwriting the last.
			// The final tagged file is also written here and then renamed onto the output.
			File tempFileHandle = File.createTempFile("ConcatTemp", ".mp3", new File(FileLayoutCreator.createTempFilePath()));
			final String tempFilePath = tempFileHandle.getAbsolutePath();
			
	        // Open a stream to write the output stream to
	        FileOutputStream streamOutput = new FileOutputStream(mOutputFile);
	        bufferedOutput = new BufferedOutputStream(streamOutput);
	        byte[] fileDataBuf = new byte[50000];
	
	        // Open the input file streams
            for (int i = 0; i < mFiles.length; i++) {

                // If supported and the task was cancelled, stop running
                if (mProgressUpdater != null && mProgressUpdater.isCancelled()) {
                    break;
                }

                Log.v(LOG_TAG, "Adding: " + mFiles[i]);

                // Bytes removed by stripping are credited at once, because the copy loop only
                // counts what remains. This lets progress reach the maximum. Example: a
                // 1,000,000-byte input stripped to 990,000 bytes adds 10,000 here and 990,000 in
                // the loop.
                int originalBytes = (int) new File(mFiles[i]).length();
                // Every input after the first is saved with its Xing offset cleared. Only the
                // first input's Xing frame is kept, and fixXingFrame later updates it for the
                // whole merged file.
                stripTags(mFiles[i], tempFilePath, (i > 0));
                numBytesDone += originalBytes - (int) new File(tempFilePath).length();

                FileInputStream stream = new FileInputStream(tempFilePath);
                bis = new BufferedInputStream(stream, 50000);

                while (true) {
                    int bytesRead = bis.read(fileDataBuf, 0, 50000);
                    if (bytesRead == -1) {
                        break;
                    }

                    if (mProgressUpdater != null) {
                        // If supported and the task was cancelled, stop running
                        if (mProgressUpdater.isCancelled()) {
                            // A cancel ends this file's copy; the outer loop then sees the same
                            // flag and stops before the next file.
                            break;
                        }

                        // Since copying the bytes is probably pretty fast, optimize updating the progress
                        // dialog to only when the percentage (of total bytes copied) is different
                        int percentBeforeChange = (numBytesDone * 100 / numBytesInAllFiles);
                        numBytesDone += bytesRead;
                        int percentAfterChange = (numBytesDone * 100 / numBytesInAllFiles);
                        if (percentBeforeChange != percentAfterChange) {
                            mProgressUpdater.setProgressCurr(numBytesDone);
                        }
                    }

                    bufferedOutput.write(fileDataBuf, 0, bytesRead);
                }

                bis.close();
                bis.close();
                tempFileHandle.delete();
            }
	        
	        // Closing flushes the buffered bytes, so the output is complete on disk before it is
	        // reopened for the Xing fix and tagging.
	        bufferedOutput.close();
	
	        // If supported and the task was cancelled, stop running
			if (mProgressUpdater != null && mProgressUpdater.isCancelled()) {
				// On cancel, the partly merged output is left in place and no tags are added.
				return false;
			}
			
			// Put the progress dialog in indeterminate progress mode
			if (mProgressUpdater != null) {
				mProgressUpdater.setProgressCurr(-1);
			}
			
			// Fix the Xing frame if we used it earlier
			fixXingFrame(mOutputFile);
			
			// Copy the ID3 values (if any) from the first file to the merged file
			Mp3File temp = new Mp3File(mFiles[0]);
			// Tags come from the first input, because every copy appended to the output was
			// stripped of its tags.
			ID3v1 copyId3v1 = temp.getId3v1Tag();
			ID3v2 copyId3v2 = temp.getId3v2Tag();
			// The tagged result is saved to the temp path, because mp3agic will not save over the
			// file it read. The output is then deleted and the temp file renamed onto it.
			if (!addId3s(mOutputFile, tempFilePath, copyId3v1, copyId3v2, mCategoryPictureFileName, mProgramPictureFileName)) {
				return false;
			}
	
			// Delete the intermediate MP3 file we made
			new File(mOutputFile).delete();

            // Rename the temp file to the output file
            new File(tempFilePath).renameTo(new File(mOutputFile));
		
		} catch (Exception e) {
			// After the stack trace is printed, the same exception is rethrown for the caller.
			e.printStackTrace();
			Utility.closeQuietly(bis);
			Utility.closeQuietly(bufferedOutput);
			throw (e);
		}
		
		return true;
	}
	
	/**
	 * Loads fileName, removes every existing tag, attaches copies of the given ID3v1/ID3v2 tags
	 * and saves to outputFileName. Returns true on success and false on any of the caught mp3agic
	 * or IO errors.
	 */
	private boolean addId3s(String fileName, String outputFileName, ID3v1 sourceId3v1, ID3v2 sourceId3v2, String categoryPictureFileName, String programPictureFileName) {
		
		try {

			Mp3File mp3File = new Mp3File(fileName);
			
			if (mp3File.hasId3v1Tag()) {
				mp3File.removeId3v1Tag();
			}
			
			if (mp3File.hasId3v2Tag()) {
				mp3File.removeId3v2Tag();
			}
			
			if (mp3File.hasCustomTag()) {
				mp3File.removeCustomTag();
			}
		
			// Copy the ID3v1 tag
			if (sourceId3v1 != null) {
				ID3v1 toId3v1 = new ID3v1Tag();
				toId3v1.setArtist(sourceId3v1.getArtist());
				toId3v1.setAlbum(sourceId3v1.getAlbum());
				toId3v1.setTitle(sourceId3v1.getAlbum()); // Since it is a combination of different songs, use the album as the title
				toId3v1.setYear(sourceId3v1.getYear());
				toId3v1.setComment(sourceId3v1.getComment());
				mp3File.setId3v1Tag(toId3v1);
			}
			
			// Copy the ID3v2 tag
			if (sourceId3v2 != null) {
				// ID3v2 is always written as version 2.3, whatever the source tag's version.
				AbstractID3v2Tag toId3v2 = new ID3v23Tag();
				toId3v2.setArtist(sourceId3v2.getArtist());
				toId3v2.setArtistUrl(sourceId3v2.getArtistUrl());
				toId3v2.setAlbum(sourceId3v2.getAlbum());
				toId3v2.setComment(sourceId3v2.getComment());
				toId3v2.setComposer(sourceId3v2.getComposer());
				toId3v2.setTitle(sourceId3v2.getAlbum()); // Since it is a combination of different songs, use the album as the title
				toId3v2.setYear(sourceId3v2.getYear());
				toId3v2.setCopyright(sourceId3v2.getCopyright());
                // The genre is copied as free text, and only when the source has a description.
                if (sourceId3v2.getGenreDescription() != null) {
                    toId3v2.setGenreNonStandard(sourceId3v2.getGenreDescription());
                }

				// A picture is looked up only when at least one file name is given.
				if (categoryPictureFileName != null || programPictureFileName != null) {
					// Get a byte[] array of JPG data to embed into the ID3v2 tag.
					byte[] imageBytes = getImageBytesForProgramPicture(categoryPictureFileName, programPictureFileName);
					// Picture type 3 is the ID3v2 front-cover type.
					toId3v2.setAlbumImage(imageBytes, "image/jpeg", (byte) 3, "Cover");
				}

				mp3File.setId3v2Tag(toId3v2);
			}
			
			// Make a new MP3 file with the ID3 tags
			mp3File.save(outputFileName);
		
			return true;
			
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NotSupportedException e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Updates the Xing frame kept from the first input to match the merged audio. Failures are
	 * only logged, so the merge still goes on to tagging.
	 */
	private void fixXingFrame(String filePath) {
		
		try {
			
			// Fix the Xing frame in the generated MP3
			Mp3File mp3File = new Mp3File(filePath, true, true);
			if (mp3File.hasXingFrame()) {
				if (!mp3File.fixXingFrame()) {
					Log.e(LOG_TAG, "Unable to update Xing frame of concatenated MP3 file");
				}
			}
			
		} catch (UnsupportedTagException e) {
			e.printStackTrace();
		} catch (InvalidDataException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NotSupportedException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Saves a copy of inputFileName without ID3v1, ID3v2 or custom tags. Errors are rethrown unchecked.
	 */
	private void stripTags(String inputFileName, String outputFileName, boolean alsoStripXingOffset) {
		
		try {
			
			Mp3File mp3File = new Mp3File(inputFileName);
			
			if (mp3File.hasId3v1Tag()) {
				mp3File.removeId3v1Tag();
			}
			
			if (mp3File.hasId3v2Tag()) {
				mp3File.removeId3v2Tag();
			}

			if (mp3File.hasCustomTag()) {
				mp3File.removeCustomTag();
			}

			if (alsoStripXingOffset) {
				mp3File.setXingOffset(-1);
			}
			
			mp3File.save(outputFileName);
			
		} catch (UnsupportedTagException e) {
			throw new RuntimeException(e);
		} catch (InvalidDataException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		} catch (NotSupportedException e) {
			throw new RuntimeException(e);
		}
		
	}
	
	/**
	 * Returns 300x300 JPEG bytes (quality 90) cut from the centre of the program or category
	 * picture. Returns null when no bitmap loads or loading runs out of memory.
	 */
	private byte[] getImageBytesForProgramPicture(String categoryPictureFileName, String programPictureFileName) {
		
		Bitmap fiveFishBitMap = null;
		byte[] bitMapAsByteArray = null;
				
		try {
		
			fiveFishBitMap = ProgramCommon.getProgramOrTrackImageBitmap(SystemInfoHelper.getAppContext(), null, programPictureFileName, categoryPictureFileName);
			
			if (fiveFishBitMap != null) {
				// Make sure the resulting bitMap is square
				int X = 0;
				int Y = 0;
				int squareWidthAndHeight = fiveFishBitMap.getWidth();
				if (fiveFishBitMap.getWidth() != fiveFishBitMap.getHeight()) {
					if (fiveFishBitMap.getWidth() < fiveFishBitMap.getHeight()) {
						// The crop is centred. For example, a 400x600 picture gives Y = 100 and a
						// 400x400 square; a 600x400 picture gives X = 100.
						Y = (fiveFishBitMap.getHeight() - fiveFishBitMap.getWidth()) / 2;
						squareWidthAndHeight = fiveFishBitMap.getWidth();
					} else {
						X = (fiveFishBitMap.getWidth() - fiveFishBitMap.getHeight()) / 2;
						squareWidthAndHeight = fiveFishBitMap.getHeight();
					}
				}
				Bitmap croppedBitMap = Bitmap.createBitmap(fiveFishBitMap, X, Y, squareWidthAndHeight, squareWidthAndHeight, null, false);
				// Each source bitmap is recycled as soon as a distinct derived bitmap exists, so at most
				// two large bitmaps are held at once.
				if (croppedBitMap != fiveFishBitMap) {
					fiveFishBitMap.recycle();
				}
				fiveFishBitMap = croppedBitMap;
				
				// Copy the 5Fish bitMap into a smaller bitMap
				Bitmap copiedBitMap = Bitmap.createScaledBitmap(fiveFishBitMap, 300, 300, true);
				// Get rid of the old bitMap to free up memory
				if (copiedBitMap != fiveFishBitMap) {
					fiveFishBitMap.recycle();
				}
				
				ByteArrayOutputStream bitMapAsByteArrayStream = new ByteArrayOutputStream();
				copiedBitMap.compress(Bitmap.CompressFormat.JPEG, 90, bitMapAsByteArrayStream);
				bitMapAsByteArray = bitMapAsByteArrayStream.toByteArray();
				// Close the stream and free up allocated memory
				bitMapAsByteArrayStream.close();
				copiedBitMap.recycle();
			}
			
		} catch (IOException io) {
			Log.e(LOG_TAG, "IOException was thrown trying to load bitMap from: " + programPictureFileName);
		} catch(OutOfMemoryError oome){
			Log.e(LOG_TAG, "OutOfMemoryError was thrown trying to load bitMap from: " + programPictureFileName);
		}
		
		return bitMapAsByteArray;
		
	}
}
