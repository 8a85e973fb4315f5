// Vertex shader of the video renderer (BKVRenderGL.setShader): a textured quad.
// a_position: vertex position, a_texcoord: texture coordinate, u_mvp: transform
// (scale, offset, flip of the drawn video).
uniform mat4 u_mvp;
attribute vec4 a_position;
attribute vec2 a_texcoord;
varying vec2 v_texcoord;

void main() {
    gl_Position = u_mvp * a_position;
    v_texcoord = a_texcoord;
}
