/*
 * Stand-in for the native libraries the core classes load before their own and whose functions
 * Java never calls: FFmpeg's libavutil, libavformat, libavcodec, libswresample, libswscale,
 * libopenal (OpenAL Soft) and libFNGL (the GL helper loaded by BKVRenderGL). Each is built from
 * this file as an empty library (see build.sh).
 */
