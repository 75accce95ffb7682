// Points the Swagger UI at the OpenAPI document by a relative URL, so that it works under any
// context path: /<context>/swagger-ui/api/2/ loads /<context>/services/openapi3.json.
window.onload = function () {
  window.ui = SwaggerUIBundle({
    url: "../../../services/openapi3.json",
    dom_id: "#swagger-ui",
    deepLinking: true,
    presets: [SwaggerUIBundle.presets.apis, SwaggerUIStandalonePreset],
    plugins: [SwaggerUIBundle.plugins.DownloadUrl],
    layout: "StandaloneLayout"
  });
};
