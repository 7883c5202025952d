/*
 * Base for pages hosted in MainActivity. The host passes in the title view through setTitle, which
 * at once calls the subclass's onTitleSet. It passes in the shared model through setModel, which
 * registers the page as a model observer. onDestroy unregisters it, so setModel must come first.
 * The helper methods cast the hosting activity to MainActivity and forward to it, so a page must
 * only be hosted there.
 */
package com.bravario.car.ui;

import android.support.v4.app.Fragment;
import android.view.View;

import com.bravario.car.model.AppModel;

public abstract class FragmentWithTitle extends Fragment
                implements AppModel.ModelObserver {
    View mViewTitle;
    View mViewProgress;
    AppModel mModel;

    public abstract void onTitleSet();

    @Override
    public abstract void onInitializing();

    @Override
    public abstract void onInitialized();

    public final void setTitle(View title) {
        mViewTitle = title;
        onTitleSet();
    }

    public final void setModel(AppModel model) {
        mModel = model;
        mModel.attach(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mModel.detach(this);
    }

    public boolean onBackKey() {
        return false;
    }

    final void contactCustomService() {
        MainActivity ma = (MainActivity)getActivity();
        ma.popupCustomService();
    }

    final void snapToPage(int which) {
        MainActivity ma = (MainActivity)getActivity();
        ma.snapToPage(which);
    }

    /**
     * Requires mViewProgress to have been assigned before the call.
     */
    final void setIsLoading(boolean loading) {
        mViewProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    final void popupProgress(String msg) {
        MainActivity ma = (MainActivity)getActivity();
        ma.popupProgress(msg);
    }

    final void dismissProgress() {
        MainActivity ma = (MainActivity)getActivity();
        ma.dismissProgress();
    }

    final void setMapActive(boolean active) {
        MainActivity ma = (MainActivity)getActivity();
        ma.setMapActive(active);
    }
}
