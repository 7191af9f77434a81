// Lists the session's processes and shows the events Studio streams to this page.
const base = '/_ralraro/studio';
const events = document.getElementById('events');

fetch(base + '/process/events').then(r => r.json()).then(list => {
    const ul = document.getElementById('processes');
    list.forEach(p => {
        const li = document.createElement('li');
        li.textContent = JSON.stringify(p);
        ul.appendChild(li);
    });
});

const source = new EventSource(base + '/sse');
['data', 'end', 'error'].forEach(kind => source.addEventListener(kind, e => {
    if (e.data.startsWith(': keep-alive')) return;
    events.textContent += kind + ' ' + e.lastEventId + ': ' + e.data + '\n';
}));
