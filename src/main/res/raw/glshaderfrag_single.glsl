// Fragment shader of the video renderer (BKVRenderGL.setShader): one video frame (or ghost
// image) texture, with the colour settings of the colour panel and an opacity.
// u_color: lightness, exposure, highlight, shadow (0.5 = unchanged each);
// u_alpha: opacity of this layer (the ghost opacity).
precision mediump float;
uniform sampler2D u_texture;
uniform vec4 u_color;
uniform float u_alpha;
varying vec2 v_texcoord;

void main() {
    vec3 c = texture2D(u_texture, v_texcoord).rgb;
    c = c + (u_color.x - 0.5);                         // lightness
    c = c * exp2((u_color.y - 0.5) * 2.0);             // exposure
    float l = dot(c, vec3(0.299, 0.587, 0.114));
    c = c + (u_color.z - 0.5) * smoothstep(0.5, 1.0, l)   // highlights
          + (u_color.w - 0.5) * (1.0 - smoothstep(0.0, 0.5, l)); // shadows
    gl_FragColor = vec4(clamp(c, 0.0, 1.0), u_alpha);
}
