/*
 * A plain stand-in for the JPush SDK so the app runs on this host.
 */
package cn.jpush.android.api;

import java.util.Set;

/**
 * Receives the outcome of JPushInterface.setAliasAndTags. resultCode 0 means the alias and tags were
 * set.
 */
public interface TagAliasCallback {

	void gotResult(int resultCode, String alias, Set<String> tags);
}
