attribute vec3 a_position;
attribute vec2 a_texCoord0;
attribute float a_shade;
uniform mat4 u_projViewTrans;
uniform vec4 u_cameraPosition;
varying vec2 v_texCoord;
varying float v_shade;
varying float v_fog;

void main() {
    vec3 d = a_position - u_cameraPosition.xyz;
    // w is 1.1881 / far^2, so the fog is full at far / 1.09
    v_fog = clamp(dot(d, d) * u_cameraPosition.w, 0.0, 1.0);
    v_texCoord = a_texCoord0;
    v_shade = a_shade;
    gl_Position = u_projViewTrans * vec4(a_position, 1.0);
}
