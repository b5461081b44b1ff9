// Map engine of the map pages on the HERE Maps API for JavaScript 3.0 (the page loads it from
// HERE; the company's key is "app_id:app_code"). The pages' common code calls only these.
var motor = (function () {
    var mapa, plataforma, comportamento;
    var base = 'https://js.api.here.com/v3/3.0/';
    return {
        carregar: function (chave, pronto) {
            var partes = (chave || ':').split(':');
            carregarScripts([base + 'mapsjs-core.js', base + 'mapsjs-service.js', base + 'mapsjs-mapevents.js'], function () {
                plataforma = new H.service.Platform({app_id: partes[0], app_code: partes[1], useHTTPS: true});
                pronto();
            });
        },
        criar: function (div, lat, lng, zoom) {
            var camadas = plataforma.createDefaultLayers();
            mapa = new H.Map(div, camadas.normal.map, {center: {lat: lat, lng: lng}, zoom: zoom});
            comportamento = new H.mapevents.Behavior(new H.mapevents.MapEvents(mapa));
            window.addEventListener('resize', function () { mapa.getViewPort().resize(); });
        },
        centro: function () { var c = mapa.getCenter(); return {lat: c.lat, lng: c.lng}; },
        canto: function () { var b = mapa.getViewBounds(); return {lat: b.getTop(), lng: b.getLeft()}; },
        centralizar: function (lat, lng, zoom) { if (zoom != null) { mapa.setZoom(zoom); } mapa.setCenter({lat: lat, lng: lng}, true); },
        zoom: function () { return Math.round(mapa.getZoom()); },
        definirZoom: function (zoom) { mapa.setZoom(zoom, true); },
        marcador: function (lat, lng, icone, titulo) {
            var marcador = new H.map.Marker({lat: lat, lng: lng}, icone ? {icon: new H.map.Icon(icone)} : undefined);
            marcador.setData(titulo || '');
            mapa.addObject(marcador);
            return marcador;
        },
        remover: function (marcador) { mapa.removeObject(marcador); },
        enquadrar: function (pontos) {
            if (pontos.length == 1) { mapa.setCenter(pontos[0]); return; }
            var lats = pontos.map(function (p) { return p.lat; }), lngs = pontos.map(function (p) { return p.lng; });
            mapa.setViewBounds(new H.geo.Rect(Math.max.apply(null, lats), Math.min.apply(null, lngs),
                Math.min.apply(null, lats), Math.max.apply(null, lngs)));
        },
        aoParar: function (funcao) { mapa.addEventListener('mapviewchangeend', funcao); },
        aoArrastar: function (funcao) { mapa.addEventListener('dragstart', funcao); },
        arrastar: function (permitido) {
            if (permitido) { comportamento.enable(H.mapevents.Behavior.DRAGGING); } else { comportamento.disable(H.mapevents.Behavior.DRAGGING); }
        }
    };
})();
