// The ride status map page (WebCallStatusMapFragment): passenger, taxi and destination markers.
// The app calls the functions below; the page answers through window.jsInterface.
var marcadores = {}, posicoes = {};

function loadMap(chave, plataforma) {
    motor.carregar(chave, function () {
        motor.criar(document.getElementById('mapa'), -15.78, -47.93, 4);
        jsInterface.mapOnLoad();
    });
}

function mostrar(nome, lat, lng, icone, titulo) {
    esconder(nome);
    posicoes[nome] = {lat: lat, lng: lng};
    marcadores[nome] = motor.marcador(lat, lng, icone, titulo);
    motor.enquadrar(Object.keys(posicoes).map(function (n) { return posicoes[n]; }));
}

function esconder(nome) {
    if (marcadores[nome]) {
        motor.remover(marcadores[nome]);
        delete marcadores[nome];
        delete posicoes[nome];
    }
}

function exibirPassageiro(lat, lng) { mostrar('passageiro', lat, lng, null, 'Passageiro'); }

function esconderPassageiro() { esconder('passageiro'); }

function exibirTaxi(lat, lng, titulo) { mostrar('taxi', lat, lng, ICONE_TAXI, titulo); }

function esconderTaxi() { esconder('taxi'); }

function exibirDestino(lat, lng) { mostrar('destino', lat, lng, null, 'Destino'); }
