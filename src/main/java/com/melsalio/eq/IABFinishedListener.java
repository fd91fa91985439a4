/*
 * Declares one callback that reports with a single flag whether a setup finished successfully.
 */
package com.melsalio.eq;

interface IABFinishedListener {
    void onSetupFinished(boolean success);
}
