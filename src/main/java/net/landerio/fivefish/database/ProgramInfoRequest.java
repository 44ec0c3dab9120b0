/*
 * Carries one program info fetch: the id and observer it is built with, plus the success flag and
 * JSON text that FetchProgramInfoTask fills in.
 */
package net.landerio.fivefish.database;

import java.util.Observer;

/**
 * Container for the request parameters
 */
public class ProgramInfoRequest {
    private String programId;
    private Observer observer;
    private boolean fetchSuccess;
    private String jsonResponse;

    public ProgramInfoRequest(String programId, Observer observer) {
        this.programId = programId;
        this.observer = observer;
        // Starting false means a rejected, cancelled or failed fetch reads as a failure.
        setFetchSuccess(false);
    }

    /**
     * Null until a fetch succeeds.
     */
    public String getJSONResponse() {
        return jsonResponse;
    }

    public Observer getObserver() {
        return observer;
    }

    public String getProgramId() {
        return programId;
    }

    public boolean isFetchSuccess() {
        return fetchSuccess;
    }

    public void setFetchSuccess(boolean fetchsuccess) {
        fetchSuccess = fetchsuccess;
    }

    public void setJSONResponse(String response) {
        jsonResponse = response;
    }
}
