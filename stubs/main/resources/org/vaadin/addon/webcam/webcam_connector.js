/* Stand-in connector for the Vaadin 7 Webcam add-on (not served by Maven Central): shows the camera through navigator.mediaDevices.getUserMedia and sends a captured frame as a PNG data URL to the server function "captured". */
window.org_vaadin_addon_webcam_Webcam = function() {
	var self = this;
	var root = this.getElement();
	var stream = null;
	var closed = false;

	var video = document.createElement("video");
	video.autoplay = true;
	video.muted = true;
	video.setAttribute("playsinline", "");
	video.style.display = "block";
	video.style.maxWidth = "100%";
	var button = document.createElement("button");
	button.type = "button";
	button.disabled = true;
	var message = document.createElement("div");
	root.appendChild(video);
	root.appendChild(button);
	root.appendChild(message);

	function stopTracks(s) {
		s.getTracks().forEach(function(t) {
			t.stop();
		});
	}

	function fail(text) {
		message.textContent = text;
		button.disabled = true;
	}

	if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {
		navigator.mediaDevices.getUserMedia({ video: true, audio: false }).then(function(s) {
			if (closed) {
				stopTracks(s);
				return;
			}
			stream = s;
			video.srcObject = s;
			button.disabled = false;
		}, function(e) {
			fail("Camera not available: " + e.name);
		});
	} else {
		fail("Camera not available (needs https or localhost)");
	}

	button.onclick = function() {
		if (!stream || !video.videoWidth) {
			return;
		}
		var canvas = document.createElement("canvas");
		canvas.width = video.videoWidth;
		canvas.height = video.videoHeight;
		canvas.getContext("2d").drawImage(video, 0, 0);
		self.captured(canvas.toDataURL("image/png"));
	};

	this.onStateChange = function() {
		button.textContent = this.getState().captureCaption;
	};

	this.onUnregister = function() {
		closed = true;
		if (stream) {
			stopTracks(stream);
			stream = null;
		}
	};
};
