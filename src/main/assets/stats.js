// Draws the records that a statistics page gets from the ICOM bridge as a line chart over time.
// data: records separated by "|", fields by ";": the timestamp, then the values in order.
// names: one name a value; onOff: the index of a value that is an on/off field (or -1), drawn as
// shaded marks behind the lines.
function drawStats(data, names, onOff) {
    var colors = ["#d32f2f", "#1976d2", "#388e3c", "#f9a825"];
    var rows = data.split("|").filter(function (r) { return r !== ""; }).map(function (r) {
        return r.split(";").map(Number);
    });
    var canvas = document.getElementById("chart");
    var legend = document.getElementById("legend");
    if (rows.length === 0) {
        canvas.style.display = "none";
        legend.textContent = "No data";
        return;
    }
    var w = canvas.width = window.innerWidth - 16;
    var h = canvas.height = Math.max(200, window.innerHeight - 60);
    var pad = 40;
    var t0 = rows[0][0], t1 = Math.max(rows[rows.length - 1][0], t0 + 1);
    var lo = Infinity, hi = -Infinity;
    rows.forEach(function (r) {
        names.forEach(function (n, k) {
            if (k !== onOff) { lo = Math.min(lo, r[k + 1]); hi = Math.max(hi, r[k + 1]); }
        });
    });
    lo = Math.floor(lo) - 1;
    hi = Math.ceil(hi) + 1;
    function x(t) { return pad + (t - t0) / (t1 - t0) * (w - 2 * pad); }
    function y(v) { return h - pad - (v - lo) / (hi - lo) * (h - 2 * pad); }
    var ctx = canvas.getContext("2d");
    ctx.font = "12px sans-serif";
    ctx.strokeStyle = "#999";
    ctx.strokeRect(pad, pad, w - 2 * pad, h - 2 * pad);
    ctx.fillStyle = "#333";
    ctx.fillText(hi + " °C", 2, pad);
    ctx.fillText(lo + " °C", 2, h - pad);
    ctx.fillText(new Date(t0).toLocaleString(), pad, h - pad + 16);
    var end = new Date(t1).toLocaleString();
    ctx.fillText(end, w - pad - ctx.measureText(end).width, h - pad + 16);
    names.forEach(function (n, k) {
        var item = document.createElement("span");
        item.textContent = n + "  ";
        item.style.color = colors[k];
        legend.appendChild(item);
        if (k === onOff) {
            ctx.fillStyle = colors[k] + "55";
            rows.forEach(function (r, i) {
                var next = i + 1 < rows.length ? rows[i + 1][0] : r[0];
                if (r[k + 1] === 1) ctx.fillRect(x(r[0]), pad, Math.max(2, x(next) - x(r[0])), h - 2 * pad);
            });
            return;
        }
        ctx.strokeStyle = colors[k];
        ctx.lineWidth = 2;
        ctx.beginPath();
        rows.forEach(function (r, i) {
            if (i === 0) ctx.moveTo(x(r[0]), y(r[k + 1])); else ctx.lineTo(x(r[0]), y(r[k + 1]));
        });
        ctx.stroke();
    });
}
