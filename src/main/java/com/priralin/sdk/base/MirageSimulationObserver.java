/*
 * Adapts Observer callbacks to a MirageActivity. Each of its methods posts a runnable through
 * runOnUiThread, so activity state and UI are changed on the UI thread. Several first update
 * activity state, such as the ground-plane and anchor flags, the detected, started and requested
 * experience ids and the last error, and then call the matching activity hook.
 * onExperienceDetected and onExperienceStarted store ids on the calling thread before posting, so
 * those ids are already set when the queued runnables run. Started and stopped experiences and
 * download errors together decide whether a requested experience is started, scanning mode resumes
 * or the activity finishes.
 */
package com.priralin.sdk.base;

import com.priralin.sdk.COAError;
import com.priralin.sdk.COAExperienceInfo;

/**
 * Mirage simulation observer implementation used by Mirage Activity instance for internal purposes.
 */
class MirageSimulationObserver implements MirageSimulation.Observer {
    /**
     * The only activity every callback acts on; each callback copies it into a final local for the
     * runnable.
     */
    private MirageActivity activity;

    // Constructor
    MirageSimulationObserver(MirageActivity activity) {
        this.activity = activity;
    }

    public void onGroundPlaneLost() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Losing the plane also clears the anchor flag, so updateGroundPlaneText sees both
                // cleared together before the activity hook runs.
                _activity.setGroundPlaneFound(false);
                _activity.setAnchorPointCreated(false);
                _activity.updateGroundPlaneText();

                _activity.onGroundPlaneLost();
            }
        });
    }

    public void onGroundPlaneFound() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The anchor flag is left alone here; only onAnchorPointCreated sets it.
                _activity.setGroundPlaneFound(true);
                _activity.updateGroundPlaneText();

                _activity.onGroundPlaneFound();
            }
        });
    }

    public void onAnchorPointCreated() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.setAnchorPointCreated(true);
                _activity.updateGroundPlaneText();

                _activity.onAnchorPointCreated();
            }
        });
    }

    public void onExperienceSourceChanged(boolean inView) {
        final MirageActivity _activity = this.activity;

        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onExperienceSourceChanged(inView);
            }
        });
    }

    public void onExperienceDetected(final String experienceId) {
        // These two calls run on the calling thread, not the UI thread, so the id is set and the
        // pre-detect hook fires before the queued runnable.
        this.activity.setDetectedExperienceId(experienceId);
        this.activity.onExperiencePreDetected(experienceId);

        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stopping the detection timer before the hook means onExperienceDetected never
                // races with a timer expiry.
                _activity.targetDetectedTimerStop();
                _activity.onExperienceDetected(experienceId);
            }
        });
    }

    /**
     * Signalize experience was started and handle next flow.
     */
    public void onExperienceStarted(final COAExperienceInfo experienceInfo, boolean inView) {
        // Recorded before posting, so onExperienceStopped's check of the started id sees it even
        // if the stop runnable is queued right after.
        this.activity.setStartedExperienceId(experienceInfo.id);

        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.targetDetectedTimerStop();

                // A pending request is cleared when the started experience is the detected one, or
                // when its id or name matches the request. For example, with request "a", detected
                // "x" and started id "a", the request is cleared. With started id "b" and name
                // "b", the request stays and is started again.
                if (_activity.getRequestedExperienceId() != null) {
                    if (experienceInfo.id.equals(_activity.getDetectedExperienceId())) {
                        _activity.setRequestedExperienceId(null);
                    } else {
                        if (_activity.getRequestedExperienceId().equals(experienceInfo.id) || _activity.getRequestedExperienceId().equals(experienceInfo.name)) {
                            _activity.setRequestedExperienceId(null);
                        } else {
                            _activity.startRequestedExperience();
                        }
                    }
                }

                _activity.onExperienceStarted(experienceInfo, inView);
            }
        });
    }

    /**
     * Signalize experience was stopped, reset scan state, reset flags, restart scanning mode, custom flow, etc.
     */
    public void onExperienceStopped() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Resources are released first on every path, including the early exit below.
                _activity.cleanUpResources();

                // Returning here skips the activity's onExperienceStopped hook and leaves the ids
                // as they were.
                if (_activity.isExitAfterExperienceStopped()) {
                    _activity.finish();
                    return;
                }

                _activity.setDetectedExperienceId(null);

                // A started id means a real experience ended. It then starts the pending request,
                // or returns to scanning if the activity accepts it.
                if (_activity.getStartedExperienceId() != null) {
                    _activity.setStartedExperienceId(null);

                    if (_activity.getRequestedExperienceId() != null) {
                        _activity.startRequestedExperience();
                    } else {
                        if (_activity.acceptsScanningMode()) {
                            _activity.enableInternalScanningMode();
                        }
                    }
                } else {
                    if (_activity.acceptsScanningMode()) {
                        _activity.enableInternalScanningMode();
                    } else {
                        // When nothing had started and scanning is not accepted, the activity
                        // finishes unless the last error was EXPERIENCE_NOT_FOUND, which keeps it
                        // open.
                        if (_activity.getLastError() == null || _activity.getLastError().getType() != COAError.Type.EXPERIENCE_NOT_FOUND) {
                            _activity.finish();
                        }
                    }
                }

                _activity.onExperienceStopped();
            }
        });
    }

    public void onExperiencePaused() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onExperiencePaused();
            }
        });
    }

    public void onExperienceResumed() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onExperienceResumed();
            }
        });
    }

    public void onOpenUrl(final String url, final String type, final String typeRef, final String typeArgs, final boolean waitForAppError) {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onOpenUrl(url, type, typeRef, typeArgs, waitForAppError);
            }
        });
    }

    public void onError(final int errorId, final String description) {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                COAError coaError = new COAError(errorId, description);
                // Every error is stored as the last error, including download failures, and
                // onExperienceStopped reads it later.
                _activity.setLastError(coaError);

                // A download failure removes the current experience and retries the pending
                // request by id, and the activity's onError hook is not called for it.
                if (coaError.getType() == COAError.Type.EXPERIENCE_COULD_NOT_BE_DOWNLOADED) {
                    _activity.removeCurrentExperience();

                    if (_activity.getRequestedExperienceId() != null) {
                        _activity.startExperienceWithId(_activity.getRequestedExperienceId());
                    }
                } else {
                    _activity.onError(coaError);
                }
            }
        });
    }

    public void onInputTextRequsted(final long fieldId) {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onInputTextRequsted(fieldId);
            }
        });
    }

    public void onTrackableFound() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Touch state is reset whenever a trackable is found or lost, so a gesture in
                // progress does not carry over.
                _activity.getTouchHelper().reset();
                _activity.onTrackableFound();
            }
        });
    }

    public void onTrackableLost() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.getTouchHelper().reset();
                _activity.onTrackableLost();
            }
        });
    }

    public void onNativeCameraInit() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onNativeCameraInit();
            }
        });
    }

    public void onNativeCameraDeinit() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onNativeCameraDeinit();
            }
        });
    }

    public void onCameraInitialized() {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onCameraInitialized();
            }
        });
    }

    public void customEventEmitted(String eventName, String eventDescription) {
        final MirageActivity _activity = this.activity;
        this.activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _activity.onCustomEventEmitted(eventName, eventDescription);
            }
        });
    }

}
