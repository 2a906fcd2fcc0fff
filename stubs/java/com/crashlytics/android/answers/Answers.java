// Stand-in for the Crashlytics Answers kit: nothing to report to here.
package com.crashlytics.android.answers;

/**
 * Has no members, unlike the Answers kit, which offers event logging.
 */
public class Answers {
}
