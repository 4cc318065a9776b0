// Stand-in for ML Kit's Translator: needs no model download and "translates" by prefixing the
// target language code, e.g. "[en] text". Not the real library.
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;

public final class Translator {
    private final TranslatorOptions options;
    private boolean closed;

    Translator(TranslatorOptions options) { this.options = options; }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        return closed ? Tasks.<Void>forException(new IllegalStateException("Translator is closed."))
            : Tasks.<Void>forResult(null);
    }

    public Task<String> translate(String text) {
        if (closed) return Tasks.forException(new IllegalStateException("Translator is closed."));
        return Tasks.forResult("[" + options.getTargetLanguage() + "] " + text);
    }

    public void close() { closed = true; }
}
