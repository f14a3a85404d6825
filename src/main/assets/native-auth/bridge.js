// Called by NativeAuthPlugin with {origin, client, scheme, suite} before a page on the app origin
// starts. Gives the page window.lanriToAuth: begin() answers {state, challenge} for a sign-in whose
// verifier stays in the app, suite(weiter) opens the suite sign-in in the browser, flush() writes
// cookies to storage. Each call is a message to euNativeAuth whose answer carries the same id.
(function (config) {
  if (location.origin !== config.origin || !window.euNativeAuth) return;
  var kanal = window.euNativeAuth, offen = {}, zaehler = 0;
  kanal.addEventListener('message', function (event) {
    var antwort = JSON.parse(event.data), anfrage = offen[antwort.id];
    if (!anfrage) return;
    delete offen[antwort.id];
    if ('error' in antwort) anfrage.reject(new Error(antwort.error));
    else anfrage.resolve(antwort.value);
  });
  function senden(action, felder) {
    return new Promise(function (resolve, reject) {
      var id = String(++zaehler);
      offen[id] = { resolve: resolve, reject: reject };
      kanal.postMessage(JSON.stringify(Object.assign({ id: id, action: action }, felder)));
    });
  }
  window.lanriToAuth = {
    client: config.client,
    scheme: config.scheme,
    suiteAvailable: config.suite,
    begin: function () { return senden('begin'); },
    suite: function (weiter) { return senden('suite', weiter ? { weiter: weiter } : {}); },
    flush: function () { return senden('flush'); }
  };
})
