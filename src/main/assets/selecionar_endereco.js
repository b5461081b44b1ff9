// The address-selection map page (WebAddressSelectionMapFragment): the pin at the centre is the
// origin. The app calls the functions below; the page answers through window.jsInterface.
var chaveDoMapa = null, rotaVisivel = false, marcadoresRota = [], marcadoresTaxi = [];

function setChaveDoMapa(chave) {
    chaveDoMapa = chave;
}

function loadMap(plataforma, pontos, iconePontos) {
    motor.carregar(chaveDoMapa, function () {
        motor.criar(document.getElementById('mapa'), -15.78, -47.93, 4);
        (pontos || []).forEach(function (ponto) { motor.marcador(ponto.lat, ponto.lng, iconePontos, ponto.name); });
        motor.aoParar(function () {
            jsInterface.setCurrentZoom(motor.zoom());
            if (!rotaVisivel) {
                var centro = motor.centro();
                jsInterface.setCurrentPosition('(' + centro.lat + ',' + centro.lng + ')');
            }
        });
        motor.aoArrastar(function () {
            if (rotaVisivel) { jsInterface.notifyDragDisabled(); }
        });
        jsInterface.mapOnLoad();
    });
}

function limparRota() {
    marcadoresRota.forEach(motor.remover);
    marcadoresRota = [];
}

function showOrigin(lat, lng, animar, zoom) {
    rotaVisivel = false;
    limparRota();
    document.getElementById('pino').style.display = 'block';
    motor.arrastar(true);
    motor.centralizar(lat, lng, zoom);
}

function showOriginAndDestination(origemLat, origemLng, destinoLat, destinoLng) {
    rotaVisivel = true;
    limparRota();
    document.getElementById('pino').style.display = 'none';
    var pontos = [];
    if (origemLat != null) { pontos.push({lat: origemLat, lng: origemLng}); }
    if (destinoLat != null) { pontos.push({lat: destinoLat, lng: destinoLng}); }
    pontos.forEach(function (p, i) { marcadoresRota.push(motor.marcador(p.lat, p.lng, null, i == 0 && origemLat != null ? 'Origem' : 'Destino')); });
    if (pontos.length > 0) { motor.enquadrar(pontos); }
    motor.arrastar(false);
}

function zoomIn() { motor.definirZoom(motor.zoom() + 1); }

function zoomOut() { motor.definirZoom(motor.zoom() - 1); }

function getCurrentZoom() { jsInterface.setCurrentZoom(motor.zoom()); }

function getCurrentRadius() { jsInterface.setCurrentRadius(metros(motor.centro(), motor.canto())); }

// The radar covers the visible area: its centre and the distance to a corner.
function getDataForRadarAndExecute() {
    var centro = motor.centro();
    jsInterface.updateRadar(document.body.clientWidth, centro.lat, centro.lng, metros(centro, motor.canto()));
}

// taxis: [{prefix, lat, lng}...] or null
function showTaxis(taxis) {
    marcadoresTaxi.forEach(motor.remover);
    marcadoresTaxi = (taxis || []).map(function (taxi) { return motor.marcador(taxi.lat, taxi.lng, ICONE_TAXI, taxi.prefix); });
}
