/*
 * Single stop operation shared by every link the plugin keeps open.
 */
package com.ralririo.icp;

public interface Shutdownable {
    void shutdown();
}
