package com.elreza.roostersound;

// SKELETON: the audio cache issue writes this.
final class FileDeleteTask {
    interface DeleteResultCallback {
        void onResult(boolean success);
    }

    FileDeleteTask(DeleteResultCallback callback) { }

    void execute(String path) { }
}
