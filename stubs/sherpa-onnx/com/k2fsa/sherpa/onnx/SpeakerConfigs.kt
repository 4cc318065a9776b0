// Stand-in for the sherpa-onnx speaker engine's configuration classes: only the fields the app
// passes. Not the real engine.
package com.k2fsa.sherpa.onnx

data class SpeakerEmbeddingExtractorConfig(val model: String = "", val numThreads: Int = 1)

data class OfflineSpeakerSegmentationPyannoteModelConfig(val model: String = "")

data class OfflineSpeakerSegmentationModelConfig(
    val pyannote: OfflineSpeakerSegmentationPyannoteModelConfig = OfflineSpeakerSegmentationPyannoteModelConfig(),
    val numThreads: Int = 1,
)

/** threshold is a cosine distance: segments join a cluster at similarity >= 1 - threshold. */
data class FastClusteringConfig(val numClusters: Int = -1, val threshold: Float = 0.5f)

data class OfflineSpeakerDiarizationConfig(
    val segmentation: OfflineSpeakerSegmentationModelConfig = OfflineSpeakerSegmentationModelConfig(),
    val embedding: SpeakerEmbeddingExtractorConfig = SpeakerEmbeddingExtractorConfig(),
    val clustering: FastClusteringConfig = FastClusteringConfig(),
    val minDurationOn: Float = 0.2f,
    val minDurationOff: Float = 0.5f,
)
