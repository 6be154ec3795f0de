#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_diffuseTexture;
varying vec2 v_texCoord;
varying float v_shade;

// no fog: the selected area stays whole on the preview taken from this screen
void main() {
    vec4 color = texture2D(u_diffuseTexture, v_texCoord);
    if (color.a < 0.1) discard;
    gl_FragColor = vec4(color.rgb * v_shade, color.a);
}
