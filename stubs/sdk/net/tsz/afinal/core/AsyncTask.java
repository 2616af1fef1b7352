// Stand-in for afinal's own AsyncTask copy (not served by any registry): the framework AsyncTask
// does the same work, so this simply extends it.
package net.tsz.afinal.core;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
