#ifdef GL_ES
precision mediump float;
#endif
uniform sampler2D u_diffuseTexture;
varying vec2 v_texCoord;
varying float v_shade;

void main() {
    vec4 color = texture2D(u_diffuseTexture, v_texCoord);
    gl_FragColor = vec4(color.rgb * v_shade, 1.0);
}
