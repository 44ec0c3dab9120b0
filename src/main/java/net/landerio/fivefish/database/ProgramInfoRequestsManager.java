/*
 * Queues program-info downloads and runs them one at a time. downloadProgramInfos enqueues
 * requests and starts the chain. Each FetchProgramInfoTask reports back through update, which
 * starts the next queued request and hands the fetched JSON to JSONFeedParser. A request moves
 * from requestQueue to requestsBeingRetrieved to requestsBeingParsed, so callers can ask which
 * stage a program is in, and ids whose fetch or parse fails stay in failedDownloads until
 * requested again or removed.
 */
package net.landerio.fivefish.database;

import android.util.Log;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.landerio.fivefish.database.parsers.JSONFeedParser;

/**
 * One shared instance, reached through getInstance, holds every queue, so all callers feed the
 * same serial download chain.
 */
public final class ProgramInfoRequestsManager implements java.util.Observer {

    private static final ProgramInfoRequestsManager INSTANCE = new ProgramInfoRequestsManager();

    private static final String LOG_TAG = ProgramInfoRequestsManager.class.getSimpleName();

    public static ProgramInfoRequestsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Distinct program ids whose fetch or parse failed; addToFailedDownloadsList skips duplicates.
     */
    private final ArrayList<String> failedDownloads = new ArrayList<>();

    /**
     * Set when a request is dequeued and cleared only when triggerNextDownload finds the queue
     * empty; accessed under processingLock.
     */
    private boolean isProcessingRequests = false;
    private Object processingLock = new Object();
    private final ArrayList<ProgramInfoRequest> requestQueue = new ArrayList<>();
    private ArrayList<ProgramInfoRequest> requestsBeingRetrieved = new ArrayList<>();
    private ArrayList<ProgramInfoRequest> requestsBeingParsed = new ArrayList<>();

    private ProgramInfoRequestsManager() {
    }

    private void addToFailedDownloadsList(String programId) {
        if (!failedDownloads.contains(programId)) {
            failedDownloads.add(programId);
        }
    }

    /**
     * Ids already waiting in the queue are skipped, so the first request and its observer are
     * kept. A newly queued id loses any earlier failure mark. Passing true means that while a
     * fetch runs, new requests simply wait for update to dequeue them.
     */
    public void downloadProgramInfos(ArrayList<String> programIdList, Observer observer) {
        synchronized (requestQueue) {
            for (int i = 0; i < programIdList.size(); i++) {
                String programId = programIdList.get(i);
                if (getQueuedProgramInfoRequest(programId) == null) {
                    requestQueue.add(new ProgramInfoRequest(programId, observer));
                    removeFromFailedDownloadsList(programId);
                }
            }
        }
        triggerNextDownload(true);
    }

    private ProgramInfoRequest getQueuedProgramInfoRequest(String programId) {
        for (ProgramInfoRequest req : requestQueue) {
            if (req.getProgramId().equals(programId)) {
                return req;
            }
        }
        return null;
    }

    public boolean hasDownloadFailed(String programId) {
        return failedDownloads.contains(programId);
    }

    /**
     * Moves a still-queued request to the front so it is dequeued next, e.g. [A, B, C] with C
     * bumped becomes [C, A, B]. Returns false when the id is not queued, including when it is
     * already being fetched or parsed.
     */
    public boolean makeProgramInfoRequestHighestPrority(String programId) {
        boolean madeHighestPriority = false;
        synchronized (requestQueue) {
            ProgramInfoRequest requestToBumpUpInPriority = getQueuedProgramInfoRequest(programId);
            if (requestToBumpUpInPriority != null) {
                requestQueue.remove(requestToBumpUpInPriority);
                requestQueue.add(0, requestToBumpUpInPriority);
                madeHighestPriority = true;
            }
        }
        return madeHighestPriority;
    }

    public boolean isRequestBeingParsedForProgram(String programId) {
        boolean parseIsInProgress = false;
        synchronized (processingLock) {
            for (ProgramInfoRequest req : requestsBeingParsed) {
                if (programId.equals(req.getProgramId())) {
                    parseIsInProgress = true;
                    break;
                }
            }
        }
        return parseIsInProgress;
    }

    public boolean isRequestBeingRetrievedForProgram(String programId) {
        boolean retrievalIsInProgress = false;
        synchronized (processingLock) {
            for (ProgramInfoRequest req : requestsBeingRetrieved) {
                if (programId.equals(req.getProgramId())) {
                    retrievalIsInProgress = true;
                    break;
                }
            }
        }
        return retrievalIsInProgress;
    }

    /**
     * The request is listed as being parsed before the parser starts and removed in the completion
     * callback, so isRequestBeingParsedForProgram covers the whole parse.
     */
    private void parseJSONResponse(final ProgramInfoRequest request) {
        JSONFeedParser.ParseCompletionListener jsonParseCompletionListener =
                new JSONFeedParser.ParseCompletionListener() {
                    @Override
                    public void onParseComplete(boolean success) {
                        synchronized (processingLock) {
                            requestsBeingParsed.remove(request);
                        }
                        Log.d(LOG_TAG, "onParseComplete: programId=" + request.getProgramId() +
                                      ", success=" + Boolean.toString(success));
                        if (!success) {
                            addToFailedDownloadsList(request.getProgramId());
                        }
                    }
        };
        synchronized (processingLock) {
            requestsBeingParsed.add(request);
        }

        JSONFeedParser.parseOneProgramInfoResponse(
                request.getJSONResponse(), jsonParseCompletionListener, request.getObserver()
        );
    }

    public void removeFromFailedDownloadsList(String programId) {
        failedDownloads.remove(programId);
    }

    /**
     * Dequeues the head request and starts its fetch. With true, the call returns while a chain
     * runs; update passes false because its own fetch has ended. An empty queue ends the chain.
     * processingLock is taken before requestQueue here, the only place both are held.
     */
    private void triggerNextDownload(boolean ignoreIfStillProcessing) {
        ProgramInfoRequest nextRequest = null;
        synchronized (processingLock) {
            if (isProcessingRequests && ignoreIfStillProcessing) {
                return;
            }
            synchronized (requestQueue) {
                if (requestQueue.size() > 0) {
                    nextRequest = requestQueue.get(0);
                    requestQueue.remove(0);
                }
            }
            if (nextRequest == null) {
                if (isProcessingRequests) {
                    Log.d(LOG_TAG, "finished processing of request queue");
                    isProcessingRequests = false;
                }
                return;
            }
            if (!isProcessingRequests) {
                Log.d(LOG_TAG, "start processing of request queue");
            }
            // Added inside the lock, before the task starts, so status queries see the request
            // between dequeue and fetch.
            requestsBeingRetrieved.add(nextRequest);
            isProcessingRequests = true;
        }

        FetchProgramInfoTask fetchProgramInfoTask = new FetchProgramInfoTask(nextRequest, this);
        fetchProgramInfoTask.executeConcurrently();
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (!(observable instanceof FetchProgramInfoTask.DownloadCompletionObservable) ||
                !(arg instanceof ProgramInfoRequest)) {
            return;
        }

        ProgramInfoRequest request = (ProgramInfoRequest)arg;
        synchronized (processingLock) {
            requestsBeingRetrieved.remove(request);
        }

        // The next fetch starts before this response is parsed, so one request's parse can overlap
        // the next request's download.
        triggerNextDownload(false);

        if (request.isFetchSuccess()) {
            parseJSONResponse(request);
        } else {
            addToFailedDownloadsList(request.getProgramId());
        }
    }
}
