// Called by NativeFilesPlugin with {origin} before a page on the app origin starts. Gives the page
// window.lanriToFiles.save(blob, name): the file goes to the app over euNativeFiles as begin, base64
// chunks of at most 262,144 characters and finish, and the app opens Android's chooser. Answers
// are matched by id; a fault rejects with the app's error text.
(function (config) {
  if (location.origin !== config.origin || !window.euNativeFiles) return;
  var kanal = window.euNativeFiles, offen = {}, zaehler = 0, TEIL = 196608;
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
  function base64(teil) {
    return new Promise(function (resolve, reject) {
      var leser = new FileReader();
      leser.onload = function () { resolve(String(leser.result).split(',')[1] || ''); };
      leser.onerror = function () { reject(leser.error); };
      leser.readAsDataURL(teil);
    });
  }
  window.lanriToFiles = {
    save: async function (datei, name) {
      var token = await senden('begin', { name: name || datei.name, size: datei.size, type: datei.type || 'application/octet-stream' });
      for (var ab = 0; ab < datei.size; ab += TEIL) {
        await senden('chunk', { token: token, data: await base64(datei.slice(ab, ab + TEIL)) });
      }
      return senden('finish', { token: token });
    }
  };
})
