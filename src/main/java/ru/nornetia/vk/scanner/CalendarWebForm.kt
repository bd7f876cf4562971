package ru.nornetia.vk.scanner

// Скрипт работает только на страницах календаря: следит за отправкой формы
// добавления даты и распознаёт возврат на календарь после редиректа.
fun calendarFormScript(open: Boolean): String = """
    (() => {
        const marker = 'mir-calendar-add-date';
        const current = location.pathname;
        if (current === '/login') {
            sessionStorage.removeItem(marker);
            return false;
        }
        if (current !== '/world/calendar' && current !== '/world/calendar/save') return false;
        const panel = document.querySelector('details#form');
        const form = panel?.querySelector('form[action="/world/calendar/save"]');
        if (!form || form.elements.namedItem('id')) return false;
        const date = form.elements.namedItem('date');
        const pending = sessionStorage.getItem(marker);
        if (!$open && current === '/world/calendar' && !panel.open && pending &&
            pending === new URLSearchParams(location.search).get('d') &&
            performance.getEntriesByType('navigation')[0]?.redirectCount > 0) {
            sessionStorage.removeItem(marker);
            return true;
        }
        sessionStorage.removeItem(marker);
        if (!form.dataset.mirCalendarTracked) {
            form.dataset.mirCalendarTracked = 'yes';
            form.addEventListener('submit', () => sessionStorage.setItem(marker, date.value));
        }
        if ($open) {
            panel.open = true;
            panel.scrollIntoView();
        }
        return false;
    })();
""".trimIndent()
